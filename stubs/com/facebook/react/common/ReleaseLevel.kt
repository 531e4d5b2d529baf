// Stand-in for React Native's ReleaseLevel (com.facebook.react.common); see ../React.kt.
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
