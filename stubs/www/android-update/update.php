{"version": "1.50", "path": "http://web.streamhub.example/android-update/app.apk", "changelog": "Voice search on the main screen."}
