/*
 * Stand-in for Umeng's update service (not served): the answer to an update check. The stand-in
 * service never offers an update, so it carries nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
