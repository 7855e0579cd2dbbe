package com.fenlefen.api.common;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.domain.controller.AbstractDomainController;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.audit.Audit;
import com.fenlefen.common.Config;
import com.fenlefen.dwe.Service;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.security.password.Assertion;
import com.fenlefen.security.password.Assertions;
import com.fenlefen.security.password.PasswordPolicy;
import com.fenlefen.security.password.PasswordPolicyConfig;
import com.fenlefen.security.password.PasswordPolicyValidator;
import com.fenlefen.security.password.PasswordStatus;
import com.fenlefen.security.password.PasswordValidateRequest;
import com.fenlefen.security.password.assertions.PasswordLifeTime;
import com.fenlefen.security.password.assertions.PasswordNotInHistory;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * Handles everything to do with the password policy.
 *
 */
public abstract class AbstractPasswordPolicy {
	/**
	 * One validator instance is shared by every policy object and every request.
	 */
	private static final PasswordPolicyValidator PASSWORD_POLICY_VALIDATOR = new PasswordPolicyValidator();
	private PasswordPolicy passwordPolicy;
	/**
	 * Reads of the policy take the read lock and replacing it takes the write lock, so a request
	 * never sees the field change part way through.
	 */
	private final ReentrantReadWriteLock passwordPolicyLock = new ReentrantReadWriteLock();

	private final String passwordPolicyFileName;
	private final int passwordPolicyCreatedEventId;
	private final int passwordPolicyModifiedEventId;
	private final int passwordPolicyRemovedEventId;
	private final String passwordPolicyPropagateURL;

	/**
	 * Stays false only when the file exists but reading it threw an IOException. In that case GET
	 * answers 500 while validation still uses the default policy.
	 */
	private boolean isPasswordPolicyFileValid = false; // Password policy file cannot be parsed

	/**
	 * The passphrase flag picks the file name, the audit event ids and the path used for
	 * propagation. The policy is read from disk once, here.
	 */
	protected AbstractPasswordPolicy(boolean passphrase) {
		if (passphrase) {
			passwordPolicyFileName = "passphrasePolicy";
			passwordPolicyCreatedEventId = 1412;
			passwordPolicyModifiedEventId = 1413;
			passwordPolicyRemovedEventId = 1414;
			passwordPolicyPropagateURL = "api/topology/passphrasepolicy";
		} else { // Regular password policy
			passwordPolicyFileName = "passwordPolicy";
			passwordPolicyCreatedEventId = 1609;
			passwordPolicyModifiedEventId = 1610;
			passwordPolicyRemovedEventId = 1611;
			passwordPolicyPropagateURL = "api/adminusers/passwordpolicy";
		}
		passwordPolicy = loadPasswordPolicy();
	}

	//To be implemented by subclasses
	protected abstract void checkPasswordHistorySize(int count);
	protected abstract void checkPasswordLifetime(long secs);
	protected abstract void resetPasswordHistorySizeAndLifetime();

	/**
	 * Recomputes the history size and lifetime limits from scratch: it resets them, then reports
	 * every PasswordNotInHistory count and every enabled PasswordLifeTime. Assertions with a
	 * missing or non-numeric attribute are skipped.
	 */
	private void passwordPolicyModified(PasswordPolicy passwordPolicy) {
		resetPasswordHistorySizeAndLifetime();
		for(Assertions asns : passwordPolicy.getAssertions()) {
			for(Assertion a : asns.getAssertion()) {
				String className = PasswordPolicyConfig.getAssertionClassNames().get(a.getAttr(PasswordPolicyConfig.ResourceID));
				// The history count is reported even when the policy or its group is disabled,
				// unlike the lifetime below.
				if(PasswordNotInHistory.class.getName().equals(className)) {
					String count = a.getAttr("count");
					if(count == null) {
						continue;
					}
					try {
						checkPasswordHistorySize(Integer.parseInt(count));
					} catch(NumberFormatException ex) {
						// do nothing
					}
				}
				if(PasswordLifeTime.class.getName().equals(className)) {
					if(!passwordPolicy.getEnabled() || !asns.getEnabled()) {
						continue;
					}
					String timeToLive = a.getAttr("timeToLive");
					if(timeToLive == null) {
						continue;
					}
					try {
						long expire = Long.parseLong(timeToLive);
						// A timeToLive of zero or less means no lifetime and is not reported.
						if(expire > 0) {
							checkPasswordLifetime(expire);
						}
					} catch(NumberFormatException ex) {
						// do nothing
					}
				}
			}
		}
	}

	/**
	 * Load the password policy file.
	 */
	private PasswordPolicy loadPasswordPolicy() {
		// The policy file lives at <VDISTDIR>/conf/<name>.json.
		File f = new File(Config.getVDir("VDISTDIR"), "conf");
		File file = new File(f, passwordPolicyFileName+".json");
		if (file.exists()) {
			// Try read Password policy file
			try (FileInputStream io = new FileInputStream(file)) {
				PasswordPolicy pp = PasswordPolicy.load(io);
				// The data version is set to "7.7.0" whatever the file holds.
				pp.setDataVersion("7.7.0");
				passwordPolicyModified(pp);

				isPasswordPolicyFileValid = true;
				return pp;
			} catch (IOException e) {
				// A read failure falls through to the default policy with the valid flag left
				// false.
				Trace.error(e);
			}
		} else {
			// A missing file is not an error. The default policy is used and the flag is set to
			// valid.
			isPasswordPolicyFileValid = true; // No password policy file. so use default password policy
		}
		return new PasswordPolicy(); // Use default Password policy
	}

	/**
	 * Save a password policy to the disk, overwriting the existing one.
	 * 
	 * @param pwdPolicy the password policy to write.
	 */
	private void savePasswordPolicyToFile(PasswordPolicy pwdPolicy) throws IOException {
		File f = new File(Config.getVDir("VDISTDIR"), "conf");
		File d = new File(f, "tmp");
		if (!d.exists())
			d.mkdir();

		// Writes to a temp file under conf/tmp and moves it over the target afterwards, so the
		// target is only replaced once the write has completed.
		File file = File.createTempFile(passwordPolicyFileName, "json", d);
		try (FileOutputStream io = new FileOutputStream(file)) {
			PasswordPolicy.save(io, pwdPolicy);
		}
		Files.move(file.toPath(), new File(f, passwordPolicyFileName + ".json").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The limits are recomputed from the new policy once the file is in place.
		passwordPolicyModified(pwdPolicy);
	}

	/**
	 * GET request to get the password policy.
	 * 
	 * @return {@link Response} The response object holding the password policy or an error
	 */
	public Response getPasswordPolicy() {
		passwordPolicyLock.readLock().lock();
		try {
			// An unreadable file is reported before the configuration is checked.
			if (!isPasswordPolicyFileValid) {
				return Response.status(Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(new ApiResponse(new ApiError(Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Password Policy file is invalid"))).build();
			} else if (PASSWORD_POLICY_VALIDATOR.isConfigIncorrect(passwordPolicy)) { // validation of configuration failed
				return Response.status(Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(new ApiResponse(new ApiError(Status.BAD_REQUEST.getStatusCode(), "Password Policy configuration is incorrect"))).build();
			}
			return Response.ok().entity(new ApiResponse(passwordPolicy)).build();
		} finally {
			passwordPolicyLock.readLock().unlock();
		}
	}

	/**
	 * PUT request which will update the password policy, but validates the password policy first
	 * 
	 * @param passwordPolicyStore The modified password policy
	 * @param propagateStore Whether to propagate changes to other Node Managers
	 * @param uriInfo The URI of the resource to return
	 * @param receivedHeaders The HTTP headers sent with the API request
	 * @param domainController The DomainController object to use to propagate changes to other Node Managers
	 * @see javax.ws.rs.core.UriInfo#getAbsolutePath()
	 * @return {@link Response} The response object confirming the result of the update
	 * @throws WebApplicationException Forbidden if propagation is requested on a non-admin Node Manager, internal server error if the password policy cannot be saved
	 */
	public Response updatePasswordPolicy(PasswordPolicy passwordPolicyStore, boolean propagateStore, UriInfo uriInfo, HttpHeaders receivedHeaders, AbstractDomainController domainController) throws WebApplicationException {
		// The write lock is held through the save, the audits and the calls to remote Node
		// Managers, so GET and validation wait for propagation to finish.
		passwordPolicyLock.writeLock().lock();
		String username = ApiUtil.getUsername(receivedHeaders);

		String auditMsg = "Update of password policy";
		ApiError errorResp;
		Response respToReturn;
		HashMap<String, String> auditMeta = new HashMap<>();
		auditMeta.put("userID", username);
		auditMeta.put("nodemanager", Service.getInstance().getID());
		auditMeta.put("nodemanager_name", Service.getInstance().getName());
		try {
			// The incoming policy is checked against the current one, not on its own.
			if (PASSWORD_POLICY_VALIDATOR.isConfigIncorrect(this.passwordPolicy, passwordPolicyStore)) {
				errorResp = new ValidationError("The format of the password policy update request is invalid");
				Audit.write(auditMsg, passwordPolicyModifiedEventId, username, "failure", errorResp.getMessage(), auditMeta);
				respToReturn = Response.status(Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(new ApiResponse(new ApiError(Status.BAD_REQUEST.getStatusCode(), errorResp.getMessage()))).build();
			} else {
				// This check comes before the save, so a refused propagation writes nothing.
				if (propagateStore && !NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
					// Only an Admin Node Manager can call this method with propagateStore = true
					errorResp = new ValidationError("Propagate password policy can only be called on an Admin Node Manager");
					Audit.write(auditMsg, passwordPolicyModifiedEventId, username, "failure", errorResp.getMessage(), auditMeta);
					throw new WebApplicationException(Response.status(Status.FORBIDDEN).entity(new ApiResponse(new ServerError(errorResp.getMessage()))).type(MediaType.APPLICATION_JSON).build());
				}
				try {
					// The version fields the client sent are ignored and copied from the current
					// policy. The save then increments the version, e.g. current 4 is stored as 5.
					passwordPolicyStore.setVersion(passwordPolicy.getVersion());
					passwordPolicyStore.setDataVersion(passwordPolicy.getDataVersion());
					savePasswordPolicy(passwordPolicyStore, receivedHeaders, auditMeta);
				} catch (Throwable e) {
					errorResp = new ValidationError("Failed to update password policy changes");
					Audit.write(auditMsg, passwordPolicyModifiedEventId, username, "failure", errorResp.getMessage(), auditMeta);
					Trace.error(auditMsg, e);
					throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(new ApiResponse(new ServerError(errorResp.getMessage()))).type(MediaType.APPLICATION_JSON).build());
				}

				// Propagation only happens after a successful local save. Remote failures are
				// traced only, and the caller still gets 200.
				if (propagateStore) {
					propagatePasswordPolicy(passwordPolicyStore, receivedHeaders, domainController);
				}
				// By now passwordPolicy refers to the newly saved policy.
				respToReturn = Response.ok(uriInfo.getAbsolutePath()).entity(new ApiResponse(passwordPolicy)).build();
			}
		} finally {
			passwordPolicyLock.writeLock().unlock();
		}
		return respToReturn;
	}

	/**
	 * Propagates the updated password policy to all remote Node Managers.
	 * 
	 * A failure is only traced, the other Node Managers still get the update
	 * 
	 * @param passwordPolicyStore The modified password policy
	 * @param receivedHeaders The HTTP headers sent with the API request, used for authZ
	 * @param domainController The DomainController object to use to get the list of Node Managers to propagate to
	 */
	private void propagatePasswordPolicy(PasswordPolicy passwordPolicyStore, HttpHeaders receivedHeaders, AbstractDomainController domainController) {
		ApiData<PasswordPolicy> storeData = new ApiData<>(passwordPolicyStore);
		for (com.fenlefen.api.topology.model.Service nodemanager : domainController.getRemoteNodeManagers()) {
			// propagateStore=false stops the receiving Node Manager from propagating again. The
			// end user's credentials are forwarded for authorization.
			Response response = RouterService.getInstance().processServicePut(nodemanager.getId(), passwordPolicyPropagateURL, "propagateStore=false", storeData, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
			if (response.getStatus() != Status.OK.getStatusCode()) {
				Trace.error("Error updating password policy file version '" + passwordPolicyStore.getVersion() + "' on '" + nodemanager.getName() + "'");
				Trace.error(response.toString());
			}
		}
	}

	/**
	 * Order matters: increment, write the file, audit the old policy as deleted and the new one as
	 * created and modified, then audit each changed assertion. The field is swapped only after the
	 * file write succeeds, so an IOException leaves the in-memory policy unchanged.
	 */
	private void savePasswordPolicy(PasswordPolicy passwordPolicyStore, HttpHeaders receivedHeaders, HashMap<String, String> auditMeta) throws IOException {
		passwordPolicyStore.incrementVersion();
		savePasswordPolicyToFile(passwordPolicyStore);
		String username = auditMeta.get("userID");
		// this.passwordPolicy still holds the old policy here.
		auditPasswordPolicy(this.passwordPolicy, "deleted", passwordPolicyRemovedEventId, auditMeta); // delete old
		auditPasswordPolicy(passwordPolicyStore, "created", passwordPolicyCreatedEventId, auditMeta); // add new one
		auditPasswordPolicy(passwordPolicyStore, passwordPolicyStore.toStatusText(), passwordPolicyModifiedEventId, auditMeta); // modify new one

		//add assertions and check with what is currently stored just for audit
		List<Assertion> originalAttributes = new ArrayList<>();
		for (Assertions asns : this.passwordPolicy.getAssertions()) {
			originalAttributes.addAll(asns.getAssertion());
		}

		List<Assertion> updateAttributes = new ArrayList<>();
		for (Assertions asns : passwordPolicyStore.getAssertions()) {
			updateAttributes.addAll(asns.getAssertion());
		}

		// Sorting fixes the order in which changed assertions are audited.
		Collections.sort(originalAttributes); //// sort them
		Collections.sort(updateAttributes); //// sort them

		// Keeps the new assertions that have no equal in the current policy, counting duplicates.
		// For example, new {A, B2} against current {A, B} yields only B2.
		Collection<Assertion> assertionsUpdated = CollectionUtils.subtract(updateAttributes, originalAttributes); //compare them
		//update current password policy
		this.passwordPolicy = passwordPolicyStore;
		isPasswordPolicyFileValid = true;
		String auctionId = null;
		for (Assertion assertion : assertionsUpdated) {
			auctionId = assertion.getId();
			auditMeta.put("assertionID", auctionId);
			String auditMsg = PasswordPolicyConfig.PasswordPolicyDescription + assertion.toStatusText();
			Audit.write(auditMsg, passwordPolicyModifiedEventId, username, "success", "", auditMeta);
		}
	}

	private void auditPasswordPolicy(PasswordPolicy auditPolicyStore, String handlerMsg, int eventId, HashMap<String, String> auditMeta) {
		String username = auditMeta.get("userID");
		String auditMsg = PasswordPolicyConfig.PasswordPolicyDescription + handlerMsg;
		// auditMeta is shared and mutated, so this version, and later the assertionID, carry into
		// every following audit written with the same map.
		auditMeta.put("passwordPolicyVersion", Integer.toString(auditPolicyStore.getVersion()));
		Audit.write(auditMsg, eventId, username, "success", "", auditMeta);
	}
	
	/**
	 * Validates a password using the password policy.
	 * 
	 * @see PasswordPolicy#validate(PasswordValidateRequest, PasswordStatus)
	 * 
	 * @throws GeneralSecurityException with a short detail of the failed rule.
	 */
	public void validatePassword(PasswordValidateRequest validateRequest) throws GeneralSecurityException {
		PasswordStatus status = new PasswordStatus();
		try {
			// The lock is taken inside the outer try, so a ReflectiveOperationException from
			// validate surfaces unchecked as a RuntimeException.
			passwordPolicyLock.readLock().lock();
			try {
				if (!passwordPolicy.validate(validateRequest, status)) {
					Trace.fatal("Setting user's password "+validateRequest.userName);
					status.trace(0);
					// The exception message lists the failed rules.
					throw new GeneralSecurityException(status.getFailed().toString());
				}
			} finally {
				passwordPolicyLock.readLock().unlock();
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Check a password against the password policy
	 * 
	 * @param validateRequest the password validation request.
	 * @param status output informations about password hardening processing failures
	 * @return {@code true} if the password is valid, {@code false} otherwise.
	 * @throws ReflectiveOperationException 
	 */
	public boolean validate(PasswordValidateRequest validateRequest, PasswordStatus status) throws ReflectiveOperationException {
		passwordPolicyLock.readLock().lock();
		try {
			return passwordPolicy.validate(validateRequest, status);
		} finally {
			passwordPolicyLock.readLock().unlock();
		}
	}
}
