/*
 * Declares no members and has no behavior of its own.
 */
package com.ksyun.family.service.subservice;

class Placeholder {
}
