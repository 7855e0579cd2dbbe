package com.fenlefen.dwe.jms;

import javax.jms.ExceptionListener;

/**
 * Applications that implement this interface must be able to handle errors from JMS connections 
 */
public interface JmsConnectionExceptionListener extends ExceptionListener {
}
