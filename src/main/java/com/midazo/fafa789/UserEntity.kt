/*
 * Holds plain classes for a domain result code and a user's session id and user id.
 */
package com.midazo.fafa789

class UserEntity {

    class DomainInfo(val code: String)

    class MineUserInfo(val code: String, val data: Data)

    class Data(val session_id: String, val user_id: String)
}
