package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._TransactionData;

/**
 * A class representing a persistent CayenneDataObject.
 */
public class TransactionData extends _TransactionData {

}
