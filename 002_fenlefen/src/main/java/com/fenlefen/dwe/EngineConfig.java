/*
 * Answers the prompts of OpenSSL engine conversations with stored responses. configure registers
 * the engine by name in a static map and loads its EngineConversation children, each holding regex
 * challenge and response pairs whose responses are decrypted with the configuration cipher. getUI
 * finds an engine and a conversation by name and returns a RegexUI. For each challenge written to
 * it, that UI queues the first matching response for the next readString, up to the conversation's
 * challenge limit.
 */
package com.fenlefen.dwe;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.security.openssl.UI;
import com.fenlefen.trace.Trace;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngineConfig extends NativeModule {
	/**
	 * Shared by all instances and keyed by engine name, so configuring a second engine with the
	 * same name replaces the first in lookups.
	 */
	private static Map<String,EngineConfig> configuredEngines = new HashMap<String, EngineConfig>();

	/**
	 * Returns null after an error trace when the engine or the conversation name is unknown. Each
	 * call builds a new RegexUI with its own challenge count and queue.
	 */
	public static UI getUI(String configuredEngineName, String configuredConversationName) {
		
		EngineConfig config = configuredEngines.get(configuredEngineName);
		if (config == null)
		{
			Trace.error("Engine configuration not found for "+configuredEngineName+".");
			return null;
		}
	
		EngineConversation conversation = config.conversations.get(configuredConversationName);
		if (conversation == null) {
			Trace.error("Engine conversation "+configuredConversationName+" not found in "+configuredEngineName+" configuration.");
			return null;
		}
		return new RegexUI(conversation);
	}
	private class ChallengeResponse {
		Pattern challenge;
		String response;

		ChallengeResponse(EntityStore store, Entity e, PasswordCipher cipher) throws EntityStoreException, GeneralSecurityException {
			// The pattern is applied with find, so it may match anywhere in the offered text: a
			// pattern "PIN" matches "Enter PIN:".
			challenge = Pattern.compile(e.getStringValue("challenge"));
			// The response is stored encrypted as binary and decoded as UTF-8 after decryption. A
			// decryption failure throws and stops this conversation from loading.
			response = new String(cipher.decrypt(e.getBinaryValue("response")),StandardCharsets.UTF_8);
		}

		String respond(String offeredChallenge) {
			Matcher m = challenge.matcher(offeredChallenge);

			return m.find() ? response : null;
		}
	}

	private class EngineConversation {
		private EngineConversation(EntityStore store, Entity e, PasswordCipher cipher) throws EntityStoreException, GeneralSecurityException {
			maxChallenges = e.getIntegerValue("maxChallenges");
			for (ESPK crk : store.listChildren(e.getPK(), store.getTypeForName("RegexChallengeResponse"))) {
				challengeResponses.add(new ChallengeResponse(store, store.getEntity(crk), cipher));
			}
			
		}

		private int maxChallenges;
		List<ChallengeResponse> challengeResponses = new ArrayList<EngineConfig.ChallengeResponse>();

		String respondTo(String challenge) {
			// Pairs are tried in the order the store lists them, and the first match wins; null
			// means no pair matched.
			for (ChallengeResponse cr : challengeResponses) {
				String result = cr.respond(challenge);
				if (result != null)
					return result;
			}
			return null;
		}
	}

	private static class RegexUI extends UI {
		public RegexUI(EngineConversation conversation) {
			this.conversation = conversation;
		}

		public boolean close() {
			return true;
		}

		public boolean flush() {
			return true;
		}

		public boolean open() {
			return true;
		}

		private int challengeCount = 0;

		public String readString() {
			// LinkedList.remove throws NoSuchElementException when no response is queued, so each
			// read must follow a successful writeString.
			return responseQueue.remove();
		}

		Queue<String> responseQueue = new LinkedList<String>();

		public boolean writeString(String challenge) {
			// The count rises before the check, so with maxChallenges of 2 the third challenge is
			// refused.
			if (++challengeCount > conversation.maxChallenges) {
				Trace.error("too many challenges in conversation");
				return false;
			}
			String response = conversation.respondTo(challenge);
			if (response == null) {
				Trace.error("no answer to challenge '"+challenge+"'");
				return false;
			}
			Trace.info("respond to challenge '"+challenge+"'");
			responseQueue.add(response);
			return true;
		}
		EngineConversation conversation;

	}
	Map<String,EngineConversation> conversations = new HashMap<String, EngineConversation>();

	public void configure(ConfigContext pack, Entity e) throws EntityStoreException {
		super.configure(pack, e);
		EntityStore store = pack.getStore();
		// The engine is registered before its conversations load, so if a load fails it stays in
		// the map holding only the conversations read so far.
		configuredEngines.put(e.getStringValue("name"), this);
		for (ESPK dialogKey : store.listChildren(e.getPK(), store.getTypeForName("EngineConversation"))) {
			Entity dialog = store.getEntity(dialogKey);
			String conversationName = dialog.getStringValue("name"); 
			try {
				conversations.put(conversationName, new EngineConversation(store, dialog, pack.getCipher()));
			} catch (Exception ex) {
				// Decryption and other failures are wrapped so that configure throws only
				// EntityStoreException.
				throw new EntityStoreException("nested exception", ex);
			}
		}
	}
}
