/*
 * Empty package-private class with no fields, methods or behaviour of its own.
 */
package com.ksyun.family.service;

class EmptyHolder {
}
