/*
 * Holds fixed values shared across the app: an id "1", a source label "android" and a long key
 * string.
 */
package com.midazo.fafa789

class GlobalVariable {

    val gweb_id: String = "1"
    val fromWhere: String = "android"
    val pubKey: String = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApu4Gwj13pTtnRz5rb+DrJJyNR3dM0JMcA3FB6g6QpBUhxNwwTacofnVCzb/UP90atbKpL3I+zr34waPvjP2WlC4n/mBsvJdM90U4BG7QcKjtjGMMRa38fp9Wtv/praiDo4Fr5bIcfovLAEAw8nqBW75EAqDxJv2tSre7IOsoxMy+oYc+kTw/slTf1GeOZxtsVw6M33uc58FhjKScqs7msc2Yjq60rI8yceoJehDnaQA2gTNY5QxvXtDikfX4nOrcFPZoT/qTJ6qggu0/w8WoDraYWDlDmzqNEOjtOoBVGwLic6QGciJSyS42zxcartbVIRI4ey3RNm31p3X8gAPEQQIDAQAB"
}
