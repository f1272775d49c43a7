/* Stand-in for the host debugger's owner of event requests. */
package com.intellij.debugger.requests

interface Requestor
