/*
 * JAXB-annotated JSON form of a whole model: types, stores and aliases, written in the order set
 * by propOrder. Jackson leaves the empty lists from the field initialisers in place when a section
 * is absent from the file, so fromJson's loops simply run zero times.
 */
package com.fenlefen.kps.json;

import com.fenlefen.kps.Model;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder={"version", "description", "types", "stores", "aliases"})
@XmlRootElement(name="model")
public class ModelS {

    //The version of the model file format.
    public String version = "1.0.0";
    public String description;
    public List<TypeS> types = new ArrayList<TypeS>();
    public List<StoreS> stores = new ArrayList<StoreS>();
    public List<AliasS> aliases = new ArrayList<AliasS>();

    public ModelS() {
    };

    // Aliases are stored as the alias name plus the store identity, not the store object; fromJson
    // resolves them back through the stores.
    public ModelS(Model model) {
        this();
        description = "";
        for (Type type : model.getTypes().values()) {
            types.add(new TypeS(type));
        }

        for (Store store : model.getStores().values()) {
            stores.add(new StoreS(store));
        }

        for (Map.Entry<String, Store> entry : model.getAliases().entrySet()) {
            aliases.add(new AliasS(entry.getKey(), entry.getValue().getIdentity()));
        }
    }


}
