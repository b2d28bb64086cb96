/*
 * Declares ShikMiddleware as a class with no body or members.
 */
package com.zaldevo.telecoms.shik

class ShikMiddleware
