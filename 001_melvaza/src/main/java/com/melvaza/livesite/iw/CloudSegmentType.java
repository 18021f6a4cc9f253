/*
 * Enum constants carrying a label that toString returns and equals(String) compares against.
 */
package com.melvaza.livesite.iw;

public enum CloudSegmentType {
  OPTIMOST_CLOUD("Optimost");

  /** the cloud type. */
  private final String cloudType;

  private CloudSegmentType(String cloudType) {
    this.cloudType = cloudType;
  }

  /* (non-Javadoc)
   * @see java.lang.Enum#toString()
   */
  @Override
  public final String toString() {
    return cloudType;
  }

  /**
   * Overloads, not overrides, Object.equals; a null argument returns false.
   */
  public final boolean equals(String otherType) {
    return (cloudType.equals(otherType));
  }
}
