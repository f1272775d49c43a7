/* Stand-in for the host IDE's project: an open project, which the code only passes along. */
package com.intellij.openapi.project

class Project
