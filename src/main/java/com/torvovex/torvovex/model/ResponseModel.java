package com.torvovex.torvovex.model;

/**
 * The reply of getconfig: the plain ret/message status.
 */
public class ResponseModel extends BaseResponse {
}
