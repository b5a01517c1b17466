/*
 * Wraps a single EsbTransaction in a request object with get and set access.
 */
package com.jalvevan.fieldservice.api;

public class EsbTransactionRequest {
  private EsbTransaction transaction;

  public EsbTransaction getTransaction() {
    return transaction;
  }

  public void setTransaction(EsbTransaction transaction) {
    this.transaction = transaction;
  }
}
