/*
 * Lists nine red list codes. Each code gives its own name as a string, a localized description
 * from string resources and a threatened flag.
 */
package com.obnefen.naturbasen.model

import android.content.Context
import com.obnefen.naturbasen.R

enum class RedListCode {
    RE,
    CR,
    EN,
    VU,
    NT,
    LC,
    DD,
    NA,
    NE;

    /**
     * Returns the constant's name unchanged, so VU gives "VU".
     */
    val valueString: String
        get() = name

    fun getDescription(context: Context): String {
        // Neither when block has an else branch, so a new constant will not compile until it is
        // handled in both.
        return when (this) {
            RE -> context.getString(R.string.red_list_code_description_re)
            CR -> context.getString(R.string.red_list_code_description_cr)
            EN -> context.getString(R.string.red_list_code_description_en)
            VU -> context.getString(R.string.red_list_code_description_vu)
            NT -> context.getString(R.string.red_list_code_description_nt)
            LC -> context.getString(R.string.red_list_code_description_lc)
            DD -> context.getString(R.string.red_list_code_description_dd)
            NA -> context.getString(R.string.red_list_code_description_na)
            NE -> context.getString(R.string.red_list_code_description_ne)
        }
    }

    /**
     * Only the first five codes, RE through NT, count as threatened, while LC, DD, NA and NE do
     * not.
     */
    val isThreatened: Boolean
        get() = when (this) {
            RE -> true
            CR -> true
            EN -> true
            VU -> true
            NT -> true
            LC -> false
            DD -> false
            NA -> false
            NE -> false
        }
}
