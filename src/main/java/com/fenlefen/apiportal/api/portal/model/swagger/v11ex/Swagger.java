package com.fenlefen.apiportal.api.portal.model.swagger.v11ex;

import java.util.ArrayList;
import java.util.List;

/**
 * A web service described in Swagger 1.1 form (resource listing of one API), with the name and
 * description of the service added.
 */
public class Swagger {
	public String name;
	public String description;
	public String apiVersion;
	public String swaggerVersion = "1.1";
	public String basePath;
	public String resourcePath;
	public List<Api> apis = new ArrayList<>();

	/**
	 * One path of the service and the operations it answers.
	 */
	public static class Api {
		public String path;
		public String description;
		public List<Operation> operations = new ArrayList<>();
	}

	public static class Operation {
		public String httpMethod;
		public String nickname;
		public String summary;
		public String notes;
		public List<Parameter> parameters = new ArrayList<>();
	}

	public static class Parameter {
		public String name;
		public String description;
		public String paramType;
		public String dataType;
		public boolean required;
		public boolean allowMultiple;
	}
}
