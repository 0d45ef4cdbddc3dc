/*
 * Stand-in for the Amazon in-app purchasing SDK's ProductType, which cannot be had here. This build's
 * flavour never selects the Amazon managers: it only lets them compile.
 */
package com.amazon.device.iap.model;

public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
