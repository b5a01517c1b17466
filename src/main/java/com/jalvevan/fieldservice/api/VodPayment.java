package com.jalvevan.fieldservice.api;

/**
 * VOD payment of a customer; the app reads none of its fields.
 */
public class VodPayment {
}
