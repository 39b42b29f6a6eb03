#!/bin/bash
# Regenerates tools/closure.txt (Gradle-like, highest version wins) and prints the pom <dependency> lines.
# Walks POMs in ~/.m2 (fetching them with mvn dependency:get). Edit ROOTS/PINS, run, paste the output into pom.xml.
cd "$(dirname "$0")"
KV=2.3.21   # kotlin-stdlib = kotlin-maven-plugin version
PINS="--pin org.jetbrains.kotlin:kotlin-stdlib:$KV --pin org.jetbrains.kotlin:kotlin-stdlib-jdk7:$KV
 --pin org.jetbrains.kotlin:kotlin-stdlib-jdk8:$KV --pin org.jetbrains.kotlin:kotlin-stdlib-common:$KV
 --pin androidx.activity:activity-ktx:1.7.2 --pin androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2
 --pin androidx.lifecycle:lifecycle-service:2.6.2 --pin androidx.annotation:annotation:1.8.1
  --pin org.jetbrains.kotlinx:kotlinx-coroutines-core:1.7.3
 --pin com.google.guava:guava:33.4.8-jre --pin com.google.guava:failureaccess:1.0.3"
ROOTS="androidx.appcompat:appcompat:1.6.1 androidx.core:core-ktx:1.10.1 androidx.fragment:fragment-ktx:1.6.1
 androidx.recyclerview:recyclerview:1.3.2 com.google.android.material:material:1.9.0
 androidx.constraintlayout:constraintlayout:2.1.4 androidx.coordinatorlayout:coordinatorlayout:1.2.0
 androidx.drawerlayout:drawerlayout:1.2.0 androidx.swiperefreshlayout:swiperefreshlayout:1.1.0
 androidx.preference:preference-ktx:1.2.1
 androidx.lifecycle:lifecycle-runtime-ktx:2.6.2 androidx.lifecycle:lifecycle-viewmodel-ktx:2.6.2
 androidx.lifecycle:lifecycle-livedata-ktx:2.6.2 androidx.lifecycle:lifecycle-process:2.6.2
 androidx.work:work-runtime-ktx:2.8.1 androidx.room:room-runtime:2.5.0 androidx.room:room-ktx:2.5.0
 androidx.sqlite:sqlite-android:2.5.0 androidx.sqlite:sqlite-framework-android:2.5.0
 io.reactivex.rxjava3:rxjava:3.1.6 io.reactivex.rxjava3:rxandroid:3.0.2
 org.jetbrains.kotlinx:kotlinx-coroutines-android:1.7.3 org.jetbrains.kotlinx:kotlinx-coroutines-core:1.7.3
 com.squareup.okhttp3:okhttp:4.11.0 com.squareup.retrofit2:retrofit:2.9.0 com.squareup.retrofit2:converter-gson:2.9.0
 com.squareup.retrofit2:adapter-rxjava3:2.9.0 com.google.code.gson:gson:2.10.1
 com.github.bumptech.glide:glide:4.16.0 com.airbnb.android:lottie:6.1.0 com.jakewharton.timber:timber:5.0.1
 com.google.android.exoplayer:exoplayer-core:2.19.1 com.google.android.exoplayer:exoplayer-ui:2.19.1
 com.google.android.exoplayer:exoplayer-hls:2.19.1 com.google.android.exoplayer:exoplayer-dash:2.19.1
 com.google.android.exoplayer:exoplayer-smoothstreaming:2.19.1 org.jetbrains.kotlin:kotlin-stdlib:$KV
 com.google.android.exoplayer:extension-mediasession:2.19.1 androidx.webkit:webkit:1.4.0 com.google.dagger:dagger:2.48
 me.drakeet.support:toastcompat:1.1.0 com.google.android.gms:play-services-tasks:18.0.2"
python3 resolve.py $PINS $ROOTS > closure.txt
python3 gen-deps.py closure.txt
