/*
 * Supplies scripted answers to prompts from named engines. configure records this instance under
 * its name in a static map. For each child conversation entity it builds an ordered list of regex
 * challenges paired with responses decrypted by the pack's cipher. getUI finds an engine and a
 * conversation by name and wraps the conversation in a fresh RegexUI. On that UI, each writeString
 * matches a challenge and queues the answer, and readString hands answers back in the same order.
 */
package com.fenlefen.dwe;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.security.openssl.UI;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * engine configuration: answers engine challenges with configured
 * regex-based challenge/response conversations.
 *
 */
public class EngineConfig extends NativeModule {

    /**
     * The map is static and shared; configuring another engine with the same name replaces the
     * earlier entry.
     */
    private static Map<String,EngineConfig> configuredEngines = new HashMap<String,EngineConfig>();
    /**
     * An unknown engine name makes config null and the next line throws NullPointerException; an
     * unknown conversation name passes null into the UI.
     */
    public static UI getUI(String engineName,String conversationName) {
        EngineConfig config = configuredEngines.get(engineName);
        EngineConversation conversation = config.conversations.get(conversationName);
        // A new UI per call starts its challenge count and response queue empty.
        return new RegexUI(conversation);
    }

    private class ChallengeResponse {
        Pattern challenge;
        String response;
        ChallengeResponse(EntityStore store,Entity e,PasswordCipher cipher) throws EntityStoreException,GeneralSecurityException {
            challenge = Pattern.compile(e.getStringValue("challenge"));
            // The decrypted bytes become a String using the platform default charset.
            response = new String( cipher.decrypt( e.getBinaryValue("response") ) );
        }
        String respond(String offeredChallenge) {
            Matcher m = challenge.matcher(offeredChallenge);
            // find accepts a match anywhere, so a pattern "PIN" answers the challenge "Enter
            // PIN:".
            return m.find() ? response : null;
        }
    }

    private class EngineConversation {
        private int maxChallenges;
        List<ChallengeResponse> challengeResponses = new ArrayList<ChallengeResponse>();
        EngineConversation(EntityStore store,Entity e,PasswordCipher cipher) throws EntityStoreException,GeneralSecurityException {
            maxChallenges = e.getIntegerValue("maxChallenges");
            for (ESPK crk : store.listChildren( e.getPK(), store.getTypeForName("RegexChallengeResponse") )) {
                challengeResponses.add( new ChallengeResponse(store,store.getEntity(crk),cipher) );
            }
        }
        String respondTo(String challenge) {
            // Responses are tried in child-list order, and the first pattern that matches wins.
            for (ChallengeResponse cr : challengeResponses) {
                String result = cr.respond(challenge);
                if (result!=null) return result;
            }
            // none of the regex-based challenge-responses listed in the entity-store matched
            return null;
        }
    }

    private static class RegexUI extends UI {

        public RegexUI(EngineConversation conversation) {
            this.conversation=conversation;
        }
        private int challengeCount = 0;
        Queue<String> responseQueue = new LinkedList<String>();
        EngineConversation conversation;

        public boolean close() { return true; }
        public boolean flush() { return true; }
        public boolean open() { return true; }
        /**
         * LinkedList.remove throws NoSuchElementException when no answer has been queued.
         */
        public String readString() { return responseQueue.remove(); }
        public boolean writeString(String challenge) {
            ++challengeCount;
            // The count is raised before the check, so with maxChallenges 2 the third challenge is
            // refused.
            if (challengeCount>conversation.maxChallenges) {
                Trace.error("too many challenges in conversation");
                return false;
            }
            String response = conversation.respondTo(challenge);
            if (response==null) {
                Trace.error("no answer to challenge '" + challenge + "'");
                return false;
            }
            Trace.info("respond to challenge '" + challenge + "'");
            // Each accepted challenge adds one answer, so reads must follow writes one for one.
            responseQueue.add(response);            
            return true;
        }
        
    }
    
    Map<String,EngineConversation> conversations = new HashMap<String,EngineConversation>();

    /**
     * gather Conversation data
     */
    public void configure(SolutionPack pack,Entity e) throws EntityStoreException {
        super.configure(pack,e);
        EntityStore store = pack.getStore();
        // The engine is registered before its conversations are built, so a failure below leaves
        // it registered with partial conversations.
        configuredEngines.put(e.getStringValue("name"), this);
        for (ESPK dialogKey : store.listChildren(e.getPK(),store.getTypeForName("EngineConversation")) ) {
            Entity dialog = store.getEntity(dialogKey);
            String conversationName = dialog.getStringValue("name");
            try {
                conversations.put(conversationName,new EngineConversation(store,dialog,pack.getCipher()));
            } catch (Exception ex) {
                // Decryption and pattern errors are rethrown as EntityStoreException, which keeps
                // configure's declared exception type.
                throw new EntityStoreException("nested exception",ex);
            }
        }
    }
}
