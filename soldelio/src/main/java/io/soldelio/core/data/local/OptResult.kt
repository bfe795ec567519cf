/*
 * A String-to-Long HashMap subtype that adds no members of its own.
 */
package io.soldelio.core.data.local

class OptResult: HashMap<String, Long>() {

}
