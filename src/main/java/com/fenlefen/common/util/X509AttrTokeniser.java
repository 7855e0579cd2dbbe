package com.fenlefen.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The attributes of an X.509 distinguished name, by type (upper case), each with its values in
 * the order the name gives them.
 */
public class X509AttrTokeniser
{
    private final Map<String, List<Object>> attributes = new HashMap<String, List<Object>>();

    /**
     * @throws IllegalArgumentException when the text is no distinguished name
     */
    public X509AttrTokeniser(String dname)
    {
        List<Rdn> rdns;
        try
        {
            rdns = new LdapName(dname).getRdns();
        }
        catch (InvalidNameException e)
        {
            throw new IllegalArgumentException("not a distinguished name: " + dname, e);
        }
        // LdapName lists the RDNs right to left
        for (int i = rdns.size() - 1; i >= 0; i--)
        {
            Rdn rdn = rdns.get(i);
            attributes.computeIfAbsent(rdn.getType().toUpperCase(), k -> new ArrayList<Object>()).add(String.valueOf(rdn.getValue()));
        }
    }

    /** The values of the type, or an empty list. */
    public List<Object> get(String type)
    {
        List<Object> l = attributes.get(type.toUpperCase());
        return l == null ? new ArrayList<Object>() : l;
    }
}
