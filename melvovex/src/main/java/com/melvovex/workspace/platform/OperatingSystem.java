package com.melvovex.workspace.platform;

/**
 * Lists three supported systems, and toString gives the short lower-case name, for example "osx".
 */
public enum OperatingSystem {

  WINDOWS("windows"),
  LINUX("linux"),
  OSX("osx");

  private final String minimal;

  OperatingSystem(final String minimal) {
    this.minimal = minimal;
  }

  @Override
  public String toString() {
    return minimal;
  }

}
