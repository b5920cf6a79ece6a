package com.obtatec.telepath.remote.vo;

/**
 * 经销商; 服务器的其余字段在反序列化时忽略.
 */
public class Distributor {
}
