package com.soltato.streaming;

public final class R {
}
