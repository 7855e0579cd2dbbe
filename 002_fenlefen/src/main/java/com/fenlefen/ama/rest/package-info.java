/**
 * Marks this package with the API root path /api, plus summary and description annotations.
 */
@API(root = "/api", value = "AMA Services")
@Summary("The AMA service API.")
@Description("The AMA REST API is available in the API Server.")
package com.fenlefen.ama.rest;

import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.Summary;
