/*
 * Serializable user record for the login session; it declares no fields of its own.
 */
package com.ixrara.fcgtravel.bean;

import java.io.Serializable;

/**
 * 登录用户
 */
public class LoginUser implements Serializable {
	private static final long serialVersionUID = 1L;
}
