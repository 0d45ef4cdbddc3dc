/*
 * Stand-in for the Amazon in-app purchasing SDK's FulfillmentResult, which cannot be had here. This build's
 * flavour never selects the Amazon managers: it only lets them compile.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED, UNAVAILABLE }
