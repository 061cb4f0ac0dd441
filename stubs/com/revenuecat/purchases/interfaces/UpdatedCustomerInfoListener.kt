// Part of the RevenueCat stand-in (see ../Purchases.kt).
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo

fun interface UpdatedCustomerInfoListener {
    fun onReceived(customerInfo: CustomerInfo)
}
