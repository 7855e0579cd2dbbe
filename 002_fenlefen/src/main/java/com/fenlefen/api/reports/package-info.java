/**
 * Marks the reports package as the Analytics Reports API under /api, giving it a summary and a
 * description as API metadata.
 */
@API(root = "/api", value = "Analytics Reports")
@Summary("The Analytics reports API.")
@Description("The Analytics Reports REST API is available in the API Server. It provides the ability to query create and query historical reports.")
package com.fenlefen.api.reports;

import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
