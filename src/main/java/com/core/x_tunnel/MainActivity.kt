/*
 * The app's single activity, with all behaviour inherited from TauriActivity.
 */
package com.core.x_tunnel

import app.tauri.TauriActivity

class MainActivity : TauriActivity()
