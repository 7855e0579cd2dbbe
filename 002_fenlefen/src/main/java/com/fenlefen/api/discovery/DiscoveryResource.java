/*
 * Exposes two JSON GET endpoints under /discovery that report registered web services as Swagger
 * models. Both fetch the entity store from the running service singleton and give it to
 * ApiGatewaySwagger11exFactory. The WSDL listing passes the store directly, while the REST listing
 * wraps it in a RESTAPIESDAO and also passes the request's Host header. Only the REST path catches
 * EntityStoreException, rethrowing it as the API's server error to match its declared 500
 * response.
 */
package com.fenlefen.api.discovery;

import com.fenlefen.api.ApiOperation;
import com.fenlefen.api.annotations.RouterApi;
import com.fenlefen.api.annotations.md.API;
import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.annotations.md.Returns;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.api.common.InternalServerException;
import com.fenlefen.apiportal.api.portal.model.builder.ApiGatewaySwagger11exFactory;
import com.fenlefen.apiportal.api.portal.model.swagger.v11ex.Swagger;
import com.fenlefen.coreapireg.esdao.RESTAPIESDAO;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

/**
 * Web service discovery resource to find out about registered REST and WSDL web
 * services on the API Gateway
 */
@Path(value = "/discovery")
@Produces(MediaType.APPLICATION_JSON)
@API(value = "Web Service Discovery")
@ApiOperation(value = "discovery")
@Summary(value = "Provides a REST API for finding out information about the Web Services that have been registered for the API Gateway")
@Description(value = "Provides a REST API for finding out information about the Web Services that have been registered for the API Gateway")
@RouterApi
public class DiscoveryResource {

	/**
	 * Handles GET /discovery/wsdl and answers 200 with whatever the factory builds; nothing thrown
	 * by the factory is caught here.
	 */
	@GET
	@Path(value = "/wsdl")
	@Produces(MediaType.APPLICATION_JSON)
	@Summary(value = "Lists all WSDL Web Services registered in the API Server.")
	@Description(value = "Lists all WSDL Web Services registered in the API Server. It will return "
			+ "the list of Web Services in Swagger format")
	@ResponseCodes({@ResponseCode(Status.OK)})
	@Returns(value = Swagger.class, isArray = true)
	public Response getWSDLWebServices(@Context UriInfo uri,
			@Context HttpHeaders headers) {

		// The store is looked up on each request rather than kept in a field of the resource.
		EntityStore es = Service.getInstance().getStore();

		// Null goes where the REST variant passes the Host header value.
		return Response.status(Status.OK)
				.entity(ApiGatewaySwagger11exFactory.build(es, null))
				.build();
	}


	
	/**
	 * Handles GET /discovery/rest; unlike the WSDL listing, it reads through a DAO and can fail
	 * with a store exception.
	 */
	@GET
	@Path(value = "/rest")
	@Produces(MediaType.APPLICATION_JSON)
	@Summary(value = "Lists all REST Web Services registered in the API Server.")
	@Description(value = "Lists all REST Web Services registered in the API Server. It will return "
			+ "the list of REST Web Services in Swagger format")
	@ResponseCodes({
		@ResponseCode(Status.OK),
		@ResponseCode(Status.INTERNAL_SERVER_ERROR)
		})
	@Returns(value = Swagger.class, isArray = true)
	public Response getRESTWebServices(@Context UriInfo uri,
			@Context HttpHeaders headers) {
		EntityStore es = Service.getInstance().getStore();
		// A new DAO wraps the store on every request.
		RESTAPIESDAO dao = new RESTAPIESDAO(es);
		try {
			// The Host header is passed as the client sent it, port included if present; by JAX-RS
			// rules it is null when the header is absent.
			String host = headers.getHeaderString("Host");
			return Response.status(Status.OK)
					.entity(ApiGatewaySwagger11exFactory.build(dao, host))
					.build();
		} catch (EntityStoreException e) {
			// Wraps the checked store exception in the API's unchecked server error, with the
			// store's own message appended to the text.
			throw new InternalServerException("Failed to retrieve REST Web Services registered in the API Server." + e.getMessage()); 
		}
	}
}
