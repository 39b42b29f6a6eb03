// Stand-in for a library client component whose config names the expected source id.
package app.component

class ClientComponent(val config: Config) {
    class Config(val expectedId: Any?)
}
