/*
 * Binds a fixed list of SkuDetails to RecyclerView rows. Each row is inflated once into a
 * ProductHolder that looks up its two text views, and each bind refills those views from the
 * product at that position.
 */
package com.elvovia.rewardstobitcoin

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.billingclient.api.SkuDetails

/**
 * Lists the products that can be bought, each row with its title and price; tapping a row hands
 * its SkuDetails to onProductClicked.
 */
class ProductsAdapter(
    private val products: List<SkuDetails>,
    private val onProductClicked: (SkuDetails) -> Unit
) : RecyclerView.Adapter<ProductsAdapter.ProductHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are applied.
        return ProductHolder(inflater.inflate(R.layout.product, parent, false))
    }

    override fun getItemCount(): Int = products.size

    override fun onBindViewHolder(holder: ProductHolder, position: Int) {
        val product = products[position]
        holder.title.text = product.title
        holder.price.text = product.price
        // The listener is set again on every bind, so a recycled row reports the product it shows
        // now, not the one it first showed.
        holder.itemView.setOnClickListener { onProductClicked(product) }
    }

    class ProductHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.product_title)
        val price: TextView = view.findViewById(R.id.product_price)
    }
}
