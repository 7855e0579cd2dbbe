package com.fenlefen.kps;

/**
 * Thrown when any problems occur saving the environment into a persistent environment
 */
public class SaveFailure extends Exception 
{

    /**
     * Both constructors take a cause; there is no message-only constructor.
     */
    public SaveFailure(Exception ex) 
    {
        super (ex);
    }

    public SaveFailure(String message, Exception e) 
    {
        super (message, e);
    }
    
}
