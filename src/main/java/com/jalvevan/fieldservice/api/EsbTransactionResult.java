package com.jalvevan.fieldservice.api;

/**
 * Answer of ESB/create: status "400" is an error, otherwise response is the EsbTransaction as a
 * JSON string.
 */
public class EsbTransactionResult {
    private String status;
    private String response;

    public String getStatus() {
        // Compared as text: "400" is a string, not a number.
        return status;
    }

    public String getResponse() {
        return response;
    }
}
