// Part of the RevenueCat stand-in (see ../Purchases.kt).
package com.revenuecat.purchases.customercenter

import com.revenuecat.purchases.CustomerInfo

interface CustomerCenterListener {
    fun onRestoreCompleted(customerInfo: CustomerInfo)
}
