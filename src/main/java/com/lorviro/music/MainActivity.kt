package com.lorviro.music

import com.lorviro.trim_base_plugin.orientation.OrientationFlutterActivity

/** The launcher page and root of the page stack, showing the shared engine. */
class MainActivity : OrientationFlutterActivity()
