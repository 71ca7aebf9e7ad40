/*
 * Constants shared by text items: bit flags for capitalisation, auto-complete, spell checking and
 * password entry, combined with | and tested by hasTextTrait, plus keyboard-type codes that are
 * compared by equality.
 */
package com.wellavan.presenter.item;

public interface TextTraits {

  int TEXT_AUTO_CAP_TYPE_NONE = 1 << 2;
  int TEXT_AUTO_CAP_TYPE_SENTENCES = 1 << 4;
  int TEXT_AUTO_CAP_TYPE_WORDS = 1 << 3;
  int TEXT_AUTO_CAP_TYPE_ALL = 1 << 5;

  int TEXT_AUTO_COMPLETE_YES = 1 << 6;
  int TEXT_AUTO_COMPLETE_NO = 1 << 7;

  int TEXT_AUTO_CHECKING_YES = 1 << 8;
  int TEXT_AUTO_CHECKING_NO = 1 << 9;

  int TEXT_PASSWORD = 1 << 10;

  /**
   * Bit 0 is set by no other trait, so the default turns on none of the flags above.
   */
  int TEXT_DEFAULT = 1;

  /**
   * Keyboard types are plain codes, not flags: KB_NUMBERSANDPUNC (3) equals KB_DEFAULT |
   * KB_ASCIICAPABLE, so combining them is ambiguous.
   */
  int KB_DEFAULT = 1;
  int KB_ASCIICAPABLE = 2;
  int KB_NUMBERSANDPUNC = 3;
  int KB_URL = 4;
  int KB_NUMBERPAD = 5;
  int KB_PHONEPAD = 6;
  int KB_NAMEPHONEPAD = 7;
  int KB_EMAIL = 8;
  int KB_DECIMALPAD = 9;
  int KB_TWITTER = 16;
  int KB_WEBSERACH = 17;

  boolean hasTextTrait(int trait);

  int getKeyboardType();
}
