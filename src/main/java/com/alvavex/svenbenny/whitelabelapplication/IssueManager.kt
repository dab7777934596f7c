package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.applib.AlvaVexActivity

/**
 * The products on the device and the list of them that the user's role may see.
 */
class IssueManager private constructor() {
    val localProducts: MutableSet<ProductInfo> = LinkedHashSet()
    val products = ArrayList<ProductInfo>()

    /**
     * Empties the list shown; the products stay on the device.
     */
    fun clearProducts() {
        products.clear()
    }

    /**
     * Fills the list with the ready products that the role, as saveOAuthUserRole has just stored
     * it, may see, in ProductInfoComparator's order.
     */
    @Suppress("UNUSED_PARAMETER")
    fun updateProductListWithRole(role: String?) {
        products.clear()
        ManageOAuth.getInstance(AlvaVexActivity.mContext).getLocalIssues(localProducts)?.filterNotNullTo(products)
        products.sortWith(ProductInfoComparator())
    }

    fun deleteIssue(product: ProductInfo) {
        localProducts.remove(product)
        products.remove(product)
    }

    companion object {
        private val instance = IssueManager()

        fun getInstance(): IssueManager = instance
    }
}
