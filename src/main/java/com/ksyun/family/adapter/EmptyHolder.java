/*
 * Holder class with no fields and an empty constructor.
 */
package com.ksyun.family.adapter;

class EmptyHolder {
    EmptyHolder() {
    }
}
