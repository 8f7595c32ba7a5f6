package com.ixtavel.workers.config;

/** How governor builds are paid: with the materials themselves or with currency. */
public enum BuildPaymentMode {
    MATERIALS,
    CURRENCY
}
