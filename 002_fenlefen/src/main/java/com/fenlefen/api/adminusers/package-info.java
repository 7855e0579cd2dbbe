/**
 * Admin User API methods allow clients to perform CRUD (Create, Read, Update and Delete) operations on admin users and
 * their roles. 
 */
@API(root = "/api/adminusers", value = "Admin Users API")
@Summary("Admin User API methods allow clients to perform CRUD (Create, Read, Update and Delete) operations on admin users and their roles. ")
@Description("The Admin Users API is exposed by the Admin Node Manager. Admin users are the users used to perform management operations on the domain. RBAC is applied to all management requests in order to determine if the admin user is allowed to invoke the request. This API is used to manage admin user accounts and RBAC roles for domain management services. This API will update the contents of the Admin User Store, i.e. the VDISTDIR/conf/adminUsers.json file.The mapping of roles to permissions is performed outside of this API in the VDISTDIR/conf/acl.json file.")
package com.fenlefen.api.adminusers;

import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
