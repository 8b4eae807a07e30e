/*
 * A serializable, read-only holder of a user's id, name and image path; it has no setters and no
 * constructor arguments.
 */
package com.telleria.vo;

import java.io.Serializable;

/**
 * 登录用户，由登录结果解析而来
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String img;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImg() {
		return img;
	}
}
