package com.fenlefen.common;

/**
 * Settings read from system properties of the constant's name.
 */
public enum SystemProperty
{
    /** A regular expression: uploaded files whose name matches it are ignored. */
    IgnoreFilesUploadRegex(null),
    /** "true" allows the SFTP server's weaker ciphers, MACs and key exchanges. */
    SftpServerWeakCiphers("false");

    private final String defaultValue;

    SystemProperty(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public String getName()
    {
        return name();
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public String getString()
    {
        return System.getProperty(getName(), defaultValue);
    }

    public boolean getBoolean()
    {
        return Boolean.parseBoolean(getString());
    }
}
