/*
 * Describes a directory user by principal, names, mail, locale, time zone, last-modified time and
 * active flag.
 */
package fr.alnetix.jalvelix.api.auth;

import fr.alnetix.jalvelix.api.locale.ILocalized;

import java.time.ZoneId;
import java.util.Locale;

public interface IUser extends ILocalized {

  public IDirectoryService getDirectoryService();

  public String getPrincipal();
  public String getSurName();
  public String getGivenName();

  /**
   * Returns null only when both names are null; otherwise a null name counts as empty. Given name
   * "Ann" and surname "Lee" yield "Ann Lee", an empty surname yields "Ann", and two empty names
   * yield "".
   */
  public default String getCommonName() {

    String surName = getSurName();
    String givenName = getGivenName();

    if(surName == null && givenName == null) {
      return null;
    }

    if(surName == null) {
      surName = "";
    }

    if(givenName == null) {
      givenName = "";
    }

    final int snLength = surName.length();
    final int gnLength = givenName.length();

    return (snLength > 0 && gnLength > 0) ?
        (givenName + ' ' + surName) :
          (snLength > 0 ?
              surName :
                givenName);
  }

  public String getMail();

  @Override
  public Locale getLocale();
  public ZoneId getZoneId();

  public long getLastModified();
  public boolean isActive();
}
