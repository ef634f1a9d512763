package com.apptimize;

class ko {
}
