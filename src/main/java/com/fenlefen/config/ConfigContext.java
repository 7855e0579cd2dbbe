package com.fenlefen.config;

import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.rr.ResourceRepository;

import java.security.GeneralSecurityException;

/**
 * What a module is configured in: the entity store of the configuration, the cipher of its
 * encrypted fields and the circuits built from it.
 */
public interface ConfigContext {
    EntityStore getStore();

    PasswordCipher getCipher();

    /**
     * The circuit of the circuit entity pk, built once; null for no key.
     */
    Circuit getCircuit(ESPK pk) throws EntityStoreException;

    /**
     * The container of a filter entity built outside any circuit.
     */
    FilterContainerImpl createFilterContainer(Entity filterEntity) throws EntityStoreException;

    /**
     * The entity at a shorthand path, or null.
     */
    Entity getEntity(String shorthandKey) throws EntityStoreException;

    Entity getEntity(ESPK pk) throws EntityStoreException;

    /**
     * Decrypts the value of an encrypted field with the configuration's cipher.
     */
    byte[] decrypt(byte[] data) throws GeneralSecurityException;

    /**
     * The resource repository (WSDL, schemas) of the configuration, made once.
     */
    ResourceRepository getResourceRepository();
}
