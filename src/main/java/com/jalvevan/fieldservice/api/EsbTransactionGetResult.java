package com.jalvevan.fieldservice.api;

/**
 * Answer of ESB/retrieve, the same shape as the create answer.
 */
public class EsbTransactionGetResult extends EsbTransactionResult {
}
