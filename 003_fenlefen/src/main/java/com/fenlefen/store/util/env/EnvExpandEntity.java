/*
 * Builds a read-side copy of an entity in which placeholders naming the env or system namespaces
 * are substituted. The constructor copies the type, key and parent key, then passes each
 * non-constant field through expandField. Plain data values get text substitution, with encrypted
 * values decrypted first and re-encrypted after. Soft references that hold a late-bound variable
 * are resolved to the key of the entity that the expanded text names. The static helpers build and
 * read those late-bound keys, whose single _var field carries the expression.
 */
package com.fenlefen.store.util.env;

import com.fenlefen.common.Dictionary;
import com.fenlefen.common.base64.Decoder;
import com.fenlefen.common.base64.Encoder;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.xml.XMLUtils;
import com.fenlefen.el.SelectorString;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.Field;
import com.fenlefen.es.FieldType;
import com.fenlefen.es.Value;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.util.regex.Pattern;

public class EnvExpandEntity extends Entity {
	private static String ENV_EXPAND_SIGNATURE = "\\$\\{(env|system)\\.";
	public static Pattern envExpandPattern = Pattern.compile(ENV_EXPAND_SIGNATURE);
	/**
	 * Used only for fields whose type is encrypted; other fields never touch it.
	 */
	PasswordCipher cipher;

	public static final String lateBoundType = "_lateBoundReference";
	
	/**
	 * Together with template_end, this wraps an escaped variable into a portable key such as <key
	 * type='_lateBoundReference'><id field='_var' value='${env.host}'/></key>.
	 */
	private static final String template_start =
		"<key type='" + lateBoundType + "'>" +
		"<id field='_var' value='";
	private static final String template_end = "'/></key>";
	 
	public EnvExpandEntity(EntityStore es, Entity entity, PasswordCipher cipher) {
		super(entity.getType());
		
		this.cipher = cipher;
		
		pk = entity.getPK();
		parentPK = entity.getParentPK();
		
		Field[] fields = entity.getAllFields();
		for (int i=0; i<fields.length; i++){
			// Constant fields are skipped here, so they are never passed to setField.
			if (type.isConstantField(fields[i].getName())) continue;
			Field f = expandField (fields[i].getName(),
										  entity, 
										  es);
			if (f != null) setField(f);
		}
	}
	

	/**
	 * Rewrites the values array in place and stores it back into the field. Returns null only when
	 * the entity has no field of that name.
	 */
	private Field expandField (String name, Entity entity, EntityStore store) {
		Field f = entity.getField (name);
		if (f == null) return null;
		
		Value[] values = f.getValues();
		FieldType ftype = f.getType();
		
		for (int i=0; i<values.length; i++) {
			if (!values[i].hasValue()) {
				continue;
			}
			if (ftype.isSoftRefType()) {
				String ref = getExpansionString(values[i].getRef());
				// Only late-bound keys whose expression mentions env or system are resolved; other
				// soft references keep their stored value.
				if (ref == null || !(ref.contains("${env.") || ref.contains("${system."))) {
					continue;
				}
				try {
					ref = (String) new SelectorString(ref, String.class).substitute(Dictionary.empty);
					// A null substitution leaves the original reference value in place.
					if (ref == null) continue;
					
					ShorthandKeyFinder shkf = new ShorthandKeyFinder(store);
					Entity referred = shkf.getEntity(ref);
					if (referred != null) {
						// A match replaces the late-bound key with the portable key of the entity
						// that was found.
						values[i] = new Value(PortableESPK.toPortableKey(store, referred.getPK()));
						continue;
					}
				}
				catch (EntityStoreException ese) {
					Trace.error(ese);
				}
				// Both a failed lookup and a store exception reach this point, and the value
				// becomes the null key.
				Trace.error ("Couldn't locate the key for reference: '" + ref + "' - setting to null.");
				values[i] = new Value (EntityStore.ES_NULL_PK);
			} else if (!ftype.isRefType()) {
				String data = values[i].getData();
				if (data.contains("${env.") || data.contains("${system.")) {
					boolean isEncrypted = ftype.getType().equals("encrypted");
					if (isEncrypted){
						try{
							// If decryption fails, data keeps the stored text and that text is
							// substituted as it is.
							data = new String(cipher.decrypt(Decoder.decode(data)));
						}  catch (GeneralSecurityException | IllegalArgumentException e) {
							// A placeholder stored as plain text is neither Base64 nor cipher text.
							Trace.error(e);
						}

					}
					String replaced = (String) new SelectorString(data, String.class).substitute(Dictionary.empty);
					
					if(replaced!=null) {
						
						if (isEncrypted){
							try{

								// Re-encrypts so the field keeps its encrypted form; if that
								// throws, the plain substituted text is what gets stored.
								replaced = Encoder.encode(cipher.encrypt(replaced.getBytes()));

							} catch (GeneralSecurityException e) {
								Trace.error(e);
							}
						}
						
						Trace.debug("The field '" + name + "' expanded '" + (isEncrypted ? "[encrypted content]" : data) + "' to '" + (isEncrypted ? "[encrypted content]" : replaced));
						data = replaced;
					} else {
						// With no substitution, the text that was read (decrypted, for encrypted
						// fields) is written back.
						Trace.error("No value to substitute for "+data);
					}
					
					values[i] = new Value (data);
				}
			}
		}
		try {
			f.setValues(values);
		} catch (EntityStoreException e) {
			Trace.error(e);
		}
		return f;
	}
	
	/**
	 * get the environment settings reference expression from PortableESPK or null if the 
	 * ESPK does not reference an environment setting.
	 */
	public static String getExpansionString(ESPK pk) {
		// Returns the _var field only for portable keys of the late-bound type; any other key
		// yields null.
		PortableESPK ppk = (pk instanceof PortableESPK) ? (PortableESPK)pk : null;
		if (ppk != null && lateBoundType.equals(ppk.getTypeNameOfReferencedEntity()))
			return ppk.getFieldValueOfReferencedEntity("_var");
		return null;
	}

    private static final PortableESPKFactory ppkf = PortableESPKFactory.newInstance();

	/**
	 * Returns a portable key for a late-bound reference to the given expansion variable,
	 * or null if the variable is null or empty.
	 */
	public static PortableESPK createExpansionVariablePPK(String var) {
		// An empty or null variable gives no key at all.
		if (var == null || var.length() == 0) return null;
		// Escaping keeps quotes or angle brackets in the variable from breaking the value
		// attribute of the template.
		var = XMLUtils.escape(var);
		return ppkf.createPortableESPK(template_start + var + template_end);
	}

}
