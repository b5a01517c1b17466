/*
 * Plain holder of four package-private String fields, with no accessors and no behavior.
 */
package com.jalvevan.fieldservice.business;

public class Account {
    String accountId;
    String accountPlanId;
    String activationStatus;
    String externalId;
}
