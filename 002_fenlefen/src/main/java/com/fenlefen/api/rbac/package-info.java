/**
 * Package-level annotations that title the RBAC API and give its root path, summary and
 * description.
 */
@API(root = "/rbac", value = "RBAC")
@Summary("Rule based access control API")
@Description("A service to query the roles and access controls available to users on the system.")
package com.fenlefen.api.rbac;

import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
