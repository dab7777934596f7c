/*
 * Sorts ProductInfo items with type -1 first, then type 1 before type 0, then undated entries,
 * then by position when online or by release date when offline.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.utils.AlvaVexDownloadFile
import java.util.Comparator

class ProductInfoComparator : Comparator<ProductInfo> {

  override fun compare(lhs: ProductInfo, rhs: ProductInfo): Int {

    val typeLhs = lhs.type
    val typeRhs = rhs.type

    val result: Int

    // Two -1 types compare by ascending id, and a single -1 sorts ahead of anything else.
    if (typeLhs == -1 || typeRhs == -1) {

      result = when {
        typeLhs == typeRhs -> compareIds(lhs, rhs)
        typeLhs == -1 -> -1
        else -> 1
      }


    } else {

      if (typeLhs == 1 && typeRhs == 0) {
        return -1
      }

      if (typeLhs == 0 && typeRhs == 1) {
        return 1
      }

      val dateLhs = lhs.releaseDate
      val dateRhs = rhs.releaseDate

      if (dateLhs == null && dateRhs == null) {
        // Both dates null with different types (not a 1/0 pair) counts as equal.
        return if (typeLhs == typeRhs) {
          compareIds(lhs, rhs)
        } else {
          0
        }
      }

      // An item with no release date sorts before one that has a date.
      if (dateLhs == null) {
        return -1
      }

      if (dateRhs == null) {
        return 1
      }

      // Online: order by position; offline: newest release first
      result = if (AlvaVexDownloadFile.isNetworkAvailable(AlvaVexActivity.mContext)) {
        // The arguments are swapped, so the higher position sorts first: lhs 2 and rhs 5 returns
        // 1, which puts lhs after rhs.
        comparePositions(rhs.position, lhs.position)
      } else {
        dateRhs.compareTo(dateLhs)
      }
    }

    return result
  }

  internal fun comparePositions(rhsPosition: Int, lhsPosition: Int): Int {
    return if (rhsPosition > lhsPosition) {
      1
    } else if (rhsPosition == lhsPosition) {
      0
    } else {
      -1
    }
  }

  internal fun compareIds(lhs: ProductInfo, rhs: ProductInfo): Int {
    return if (lhs.id < rhs.id) {
      -1
    } else if (lhs.id == rhs.id) {
      0
    } else {
      1
    }
  }
}
