/*
 * Builds AWS credentials, an SQS client builder and an SNS client from configuration entities:
 * getCredentials yields the provider that callers pass to the two client factories. Each factory
 * attaches, when the client configuration names an endpoint, a request handler that retargets
 * every request to that endpoint. Both clients start from a default ClientConfiguration, so the
 * entity affects only the endpoint.
 */
package com.fenlefen.circuit.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Makes the AWS clients of the configuration. Credentials come from the entity's "awsCredential"
 * reference (an access key and an encrypted secret key), else from the SDK's default chain. The
 * client configuration entity may name an "endpoint" (scheme://host:port) that every request is
 * sent to in place of the region's AWS endpoint.
 */
public final class AWSFactory {

	private AWSFactory() {
	}

	public static AWSCredentialsProvider getCredentials(ConfigContext ctx, Entity entity) throws EntityStoreException {
		ESPK pk = entity.getReferenceValue("awsCredential");
		// A missing reference and the store's null key both mean no credential was chosen.
		if (pk == null || pk.equals(EntityStore.ES_NULL_PK))
			return DefaultAWSCredentialsProviderChain.getInstance();
		Entity credential = ctx.getEntity(pk);
		try {
			// Only the secret key is stored encrypted; it is decrypted with the configuration's
			// cipher and read as UTF-8, while the access key is read as plain text.
			String secretKey = new String(ctx.getCipher().decrypt(credential.getEncryptedValue("awsSecretKey")), StandardCharsets.UTF_8);
			return new AWSStaticCredentialsProvider(new BasicAWSCredentials(credential.getStringValue("awsAccessKey"), secretKey));
		} catch (GeneralSecurityException e) {
			// Decryption errors surface as an EntityStoreException that names the credential's
			// key.
			throw new EntityStoreException("cannot decrypt the AWS secret key of " + pk, e);
		}
	}

	public static AmazonSQSClientBuilder createSQSClientBuilder(ConfigContext ctx, AWSCredentialsProvider credentials, Entity clientConfig) {
		// The builder is returned unbuilt, so the caller can still set options such as the region
		// before building.
		AmazonSQSClientBuilder builder = AmazonSQSClientBuilder.standard().withCredentials(credentials)
				.withClientConfiguration(new ClientConfiguration());
		RequestHandler2 endpoint = endpointHandler(clientConfig);
		return endpoint != null ? builder.withRequestHandlers(endpoint) : builder;
	}

	/**
	 * The suppression covers the deprecated AmazonSNSClient constructor.
	 */
	@SuppressWarnings("deprecation")
	public static AmazonSNSClient createSNSClient(ConfigContext ctx, AWSCredentialsProvider credentials, Entity clientConfig) {
		AmazonSNSClient client = new AmazonSNSClient(credentials, new ClientConfiguration());
		RequestHandler2 endpoint = endpointHandler(clientConfig);
		if (endpoint != null)
			client.addRequestHandler(endpoint);
		return client;
	}

	/**
	 * Null when the client configuration names no endpoint.
	 */
	private static RequestHandler2 endpointHandler(Entity clientConfig) {
		// A blank or whitespace-only endpoint is treated as absent.
		String value = clientConfig != null && clientConfig.containsKey("endpoint") ? clientConfig.getStringValue("endpoint") : null;
		if (value == null || value.trim().isEmpty())
			return null;
		// A malformed endpoint makes URI.create throw IllegalArgumentException here, when the
		// client is created.
		final URI endpoint = URI.create(value.trim());
		return new RequestHandler2() {
			@Override
			public void beforeRequest(Request<?> request) {
				URI target = request.getEndpoint();
				request.setEndpoint(URI.create(endpoint.getScheme() + "://" + endpoint.getRawAuthority()
						+ (target.getRawPath() != null ? target.getRawPath() : "")));
			}
		};
	}
}
