package com.galtaren.semplice.utils;

import com.galtaren.semplice.auth.AuthResponse;

/**
 * Answer of the refresh_token grant: the token endpoint's answer. httpStatus and authError are set
 * by APIAsyncTask when the refresh is refused.
 */
public class RefreshTokenResponse extends AuthResponse {
}
