package com.google.android.gms.internal.measurement

/** The billing client's ProductDetailsParams builder, under its shrunk name. */
typealias p1_2 = billing.ProductDetailsParams.Builder
