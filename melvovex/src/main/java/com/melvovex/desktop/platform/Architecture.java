/*
 * Declares two system architecture constants, one 32-bit and one 64-bit.
 */
package com.melvovex.desktop.platform;

/**
 * System architecture.
 *
 */
public enum Architecture {

  X32,
  x64
}
