package com.valrivex.loveframes.ui;
public class PIPMakingLoveFramesAct extends android.app.Activity {}
