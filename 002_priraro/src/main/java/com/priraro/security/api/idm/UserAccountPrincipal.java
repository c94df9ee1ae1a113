package com.priraro.security.api.idm;

import java.security.Principal;
import java.util.List;

/**
 * The credentials of a user account.
 */
public interface UserAccountPrincipal extends Principal {

  /**
   * @return the URI of the authority that authenticates the account
   */
  String getAuthority();

  /**
   * @return the URI of the external authority, when another system authenticates the account
   */
  String getExternalAuthority();

  String getCredentialType();

  byte[] getPrivateCredential();

  byte[] getPublicCredential();

  byte[] getSalt();

  List<byte[]> getCertificates();
}
