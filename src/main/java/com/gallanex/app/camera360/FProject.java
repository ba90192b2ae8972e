package com.gallanex.app.camera360;

class FProject {
}
